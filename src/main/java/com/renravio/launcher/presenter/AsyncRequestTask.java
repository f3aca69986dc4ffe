/*
 * Bridges a NetworkModel to an Android Handler. It registers itself as the model's listener,
 * starts the request once, and turns the outcome into a Message carrying requestId in arg1. The
 * started flag blocks a second execute until a result arrives and resets it.
 */
package com.renravio.launcher.presenter;

import android.os.Handler;
import android.os.Message;

import com.renravio.launcher.model.NetworkModel;
import com.renravio.launcher.model.ResponseModel;
import com.renravio.launcher.model.ResultListener;

public class AsyncRequestTask<V extends ResponseModel> implements ResultListener<V> {
	
	protected int requestId;
	protected Handler handler;
	private NetworkModel model;
	private volatile boolean started = false;
	public AsyncRequestTask(Handler handler, int requestId, NetworkModel model) {
		super();
		this.handler = handler;
		this.requestId = requestId;
		this.model = model;
        this.model.setListener(this);
	}
	private synchronized void setStarted(boolean started) {
		this.started = started;
	}
	public void execute() {
		if(!started) {
			setStarted(true);
			model.execute();
		}
	}
	@Override
	public void onFailure(int errorcode, String e) {
		setStarted(false);
		// With no handler there is nowhere to deliver the result, so the model's listener is
		// detached instead.
		if(handler == null) {
			model.clearListener();
		}else {
			Message msg = handler.obtainMessage();
			// 2: failure
			msg.what = 2;
			msg.obj = e;
			msg.arg1 = requestId;
			// Error codes from NetworkModel include -101 for no network and -2 for a reply that
			// failed to parse.
			msg.arg2 = errorcode;
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public void onSuccess(ResponseModel response) {
		setStarted(false);
		 if (handler == null) {
			 model.clearListener();
	        } else {
	        	Message msg = handler.obtainMessage();
	        	// 1: success
				msg.what = 1;
				msg.obj = response;
				msg.arg1 = requestId;
				handler.sendMessage(msg);
	        }

	}

}
