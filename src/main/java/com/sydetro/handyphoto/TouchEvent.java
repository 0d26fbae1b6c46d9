/*
 * Immutable value object holding one touch event's id, action, integer coordinates and pointer
 * count, all set once in the constructor.
 */
package com.sydetro.handyphoto;

public class TouchEvent {

    public TouchEvent(int a_id, int a_action, int a_x, int a_y, int a_pointer_count) {
	id = a_id;
	action = a_action;
	x = a_x;
	y = a_y;
	pointer_count = a_pointer_count;
    }

    public final int id;
    public final int action;
    public final int x;
    public final int y;
    public final int pointer_count;

}
