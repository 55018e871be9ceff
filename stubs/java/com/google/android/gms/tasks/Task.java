package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a Play services task that has already succeeded: a listener gets the result on
 * the main thread, as with the real tasks.
 */
public class Task<TResult> {
	private final TResult result_;

	public Task(TResult result) {
		result_ = result;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSuccess(result_);
			}
		});
		return this;
	}
}
