package info.lantador.ebpocketfree;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the image of a text link (WordFragment.showImage): the extra imagePath is a file URI.
 */
public class FigureActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("dictionaryName"));
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(getIntent().getStringExtra("imagePath")).getPath()));
		setContentView(image);
	}
}
