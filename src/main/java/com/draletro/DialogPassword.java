/*
 * Shows an editable value in a dialog. The title, value and optional unit come from the arguments
 * bundle, and the unit is appended to the title. The value goes into the text field with the
 * cursor at its end. Confirming copies the text into the shared comm.strDg field, posts a message
 * with what 1 to comm.hMsgPage3 and dismisses; cancelling only dismisses.
 */
package com.draletro;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class DialogPassword extends DialogFragment implements View.OnClickListener{
	Context mContext;

	private EditText editText;
	private TextView title;
	private TextView btnSure;
	private TextView btnCancle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.dialog_password, container, false);
		Bundle bundle = getArguments();
		String t = "";
		String d = "";
		String u = "";
		// With no arguments all three strings stay empty, so the title is blank and no unit suffix
		// is added.
		if (bundle != null) {
			t = bundle.getString("ItemTitle").trim();
			d = bundle.getString("ItemData").trim();
			u = bundle.getString("ItemUnit").trim();
		}
		// For title "Speed" and unit "rpm" the header reads "Speed  (rpm)".
		if (!u.equals("")) {
			t = t + "  (" + u + ")";
		}
		title = (TextView) view.findViewById(R.id.title);
		title.setText(t);
		editText = (EditText) view.findViewById(R.id.edittext);
		editText.setText(d);
		editText.requestFocus();
		editText.setSelection(editText.getText().length());

		btnSure = (TextView) view.findViewById(R.id.dialog_confirm_sure);
		btnSure.setOnClickListener(this);
		btnCancle = (TextView) view.findViewById(R.id.dialog_confirm_cancle);
		btnCancle.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public View getEditText(){
		return editText;
	}

	@Override
	public void onClick(View view){
		switch (view.getId()) {
			case R.id.dialog_confirm_cancle:
				dismiss();
				break;
			case R.id.dialog_confirm_sure: {
				// The entered text travels through comm.strDg rather than in the message, so it is
				// stored before the message is posted.
				comm.strDg = editText.getText().toString();
				Message msg = new Message();
				msg.what = 1;
				comm.hMsgPage3.sendMessage(msg);
				dismiss();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
