/*
 * Moves keyboard focus around a fixed array in a cycle, skipping disabled, hidden or unfocusable
 * components; first, last and default come from the same stepping.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

/**
 * Ordem do foco (Tab / Shift+Tab) dada por uma lista de componentes; os que não podem receber o
 * foco no momento são pulados.
 */
public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final Component[] components;

	public FocusTraversalOnArray(Component[] components) {
		this.components = components;
	}

	/**
	 * Checks at most one full lap from the current index, wrapping with floorMod. For example,
	 * with 3 components, forward from index 2 checks 0, then 1, then 2.
	 */
	private Component step(Component from, int direction) {
		int start = indexOf(from);
		if (start < 0) {
			// A component not in the array, or null, starts just past an end, so forward begins at
			// index 0 and backward at the last index.
			start = direction > 0 ? -1 : components.length;
		}
		for (int n = 1; n <= components.length; n++) {
			Component c = components[Math.floorMod(start + direction * n, components.length)];
			if (c.isEnabled() && c.isVisible() && c.isFocusable()) {
				return c;
			}
		}
		// If nothing qualifies, the caller keeps its component, or gets null from the first and
		// last lookups.
		return from;
	}

	private int indexOf(Component component) {
		for (int i = 0; i < components.length; i++) {
			if (components[i] == component) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Component getComponentAfter(Container container, Component component) {
		return step(component, 1);
	}

	@Override
	public Component getComponentBefore(Container container, Component component) {
		return step(component, -1);
	}

	@Override
	public Component getFirstComponent(Container container) {
		return step(null, 1);
	}

	@Override
	public Component getLastComponent(Container container) {
		return step(null, -1);
	}

	@Override
	public Component getDefaultComponent(Container container) {
		return getFirstComponent(container);
	}
}
