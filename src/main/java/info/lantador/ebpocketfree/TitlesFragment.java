/*
 * List fragment that shows the shared EBPocket.mWordAdapter with fast scrolling, attached once the
 * host activity is created.
 */
package info.lantador.ebpocketfree;

import android.os.Bundle;

import androidx.fragment.app.ListFragment;

public class TitlesFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setListAdapter(EBPocket.mWordAdapter);
        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
