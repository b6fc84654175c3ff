/*
 * Holds a list of effects and the index of the selected one. The list reference is kept as passed
 * in, and the index cannot change after construction.
 */
package studio.talvelix.effects;

import java.util.List;

public class EffectList {
	private final List<Effect> effects;
	private int selectedIndex;

	public EffectList(List<Effect> effects, int selectedIndex) {
		this.effects = effects;
		this.selectedIndex = selectedIndex;
	}

	public List<Effect> getEffects() {
		return effects;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
}
