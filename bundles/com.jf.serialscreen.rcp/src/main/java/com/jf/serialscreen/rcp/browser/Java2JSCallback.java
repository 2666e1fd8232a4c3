/*
 * Wraps a JCEF query callback so Java code can answer a page's CallJava query with a JSON
 * OperateStatus.
 */
package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.status.OperateStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.callback.CefQueryCallback;

public class Java2JSCallback {
    private static final Log log = LogFactory.getLog(Java2JSCallback.class);
    private final CefQueryCallback cefQueryCallback;

    private Java2JSCallback(CefQueryCallback cefQueryCallback) {
        this.cefQueryCallback = cefQueryCallback;
    }

    /**
     * Exceptions are only logged and nothing is sent, so the page's query gets no answer.
     */
    public void call(CallBack callBack) {
        if (callBack == null) {
            return;
        }
        try {
            callBack.callback();
        } catch (Exception e) {
            log.error("Js2Java method execution error", e);
        }
    }

    /**
     * The returned value is sent through callValue; on an exception the page gets
     * OperateStatus.defaultFailure() instead.
     */
    public <T> void call(WithReturnCallBack<T> callBack) {
        if (callBack == null) {
            return;
        }
        try {
            callValue(callBack.callback());
        } catch (Exception e) {
            log.error("Js2Java method execution error", e);
            callValue(OperateStatus.defaultFailure());
        }
    }

    /**
     * An OperateStatus is sent as is, and any other value, null included, is wrapped in
     * OperateStatus.success, so callValue(5) sends success(5) as JSON.
     */
    public void callValue(Object value) {
        cefQueryCallback.success(JSON.toJSONString(
            value instanceof OperateStatus ? value : OperateStatus.success(value)));
    }

    public static Java2JSCallback create(CefQueryCallback cefQueryCallback) {
        return new Java2JSCallback(cefQueryCallback);
    }

    public interface CallBack {
        void callback();
    }

    public interface WithReturnCallBack<T> {
        T callback();
    }
}
