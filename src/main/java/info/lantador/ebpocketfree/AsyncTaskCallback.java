/*
 * Callback pair a background task reports to, with success or failure messages.
 */
package info.lantador.ebpocketfree;

public interface AsyncTaskCallback {
    //後処理
    void onSuccessTask(String messages);

    //失敗時の処理
    void onFailedTask(String messages);

}
