// Stand-in for afinal's AjaxCallBack: the result callbacks of FinalHttp, both called on the main thread.
package com.afinal.http;

public class AjaxCallBack<T> {
    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
