package com.pritedex.activity;

import android.app.Dialog;
import android.content.Context;
import android.widget.RadioGroup;

/**
 * Offers the export choices of the card holder: PNG file, vCard file or the contacts. The chosen
 * one goes to the listener and the dialog closes.
 */
public class ExportDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {

	private final RadioGroup.OnCheckedChangeListener listener;

	public ExportDialog(Context context, RadioGroup.OnCheckedChangeListener listener) {
		super(context);
		this.listener = listener;
		setTitle(R.string.btn_export);
		setContentView(R.layout.export_dialog);
		((RadioGroup) findViewById(R.id.radioExport)).setOnCheckedChangeListener(this);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		dismiss();
		listener.onCheckedChanged(group, checkedId);
	}
}
