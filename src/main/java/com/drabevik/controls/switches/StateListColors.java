/*
 * Maps Android state sets to colour arrays by a linear search in insertion order, as
 * StateListDrawable does for drawables.
 */
package com.drabevik.controls.switches;

import android.util.StateSet;

import java.util.ArrayList;

/**
 * Colour sets per state set; the first set added that matches a state wins.
 */
public class StateListColors {

	/**
	 * states and colors stay parallel: entry x of one belongs to entry x of the other.
	 */
	private final ArrayList<int[]> states = new ArrayList<int[]>();
	private final ArrayList<int[]> colors = new ArrayList<int[]>();

	public StateListColors() {
	}

	/**
	 * The same colours for every state.
	 */
	public StateListColors(int[] colors) {
		addStateColors(StateSet.WILD_CARD, colors);
	}

	public void addStateColors(int[] stateSet, int[] colors) {
		states.add(stateSet);
		this.colors.add(colors);
	}

	/**
	 * Null when no state set matches.
	 */
	public int[] getColors(int[] state) {
		// A WILD_CARD entry matches any state, so one added first hides every later entry.
		for(int x = 0; x < states.size(); x++) {
			if(StateSet.stateSetMatches(states.get(x), state)) return colors.get(x);
		}
		return null;
	}
}
