package com.ixlara.colorpicker;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import unnamed.ColorPickerDialog;

public class Test1 extends FragmentActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs only on first creation; a recreated activity keeps its restored dialog.
		if (savedInstanceState == null)
		ColorPickerDialog.newInstance(0, new int[]{0xFF0000FF, 0xFF00FF00, 0xFFFF0000}, 0xFFFF0000, 2, true)
		.show(getSupportFragmentManager(), "");
	}


	
	
}
