package com.draviria.view;

/**
 * One button of a ButtonAlert: its label, the id handed back on a tap and its background colour.
 */
public class ButtonAlertInfo {
	private String text;
	private int id;
	private int color;

	public ButtonAlertInfo(String text, int id, int color) {
		this.text = text;
		this.id = id;
		this.color = color;
	}

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}

	public int getColor() {
		return color;
	}
}
