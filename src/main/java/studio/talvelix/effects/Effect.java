/*
 * Immutable pair of an effect key and the label shown for it in the picker.
 */
package studio.talvelix.effects;

public class Effect {
	private final String key;
	private final String label;

	public Effect(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
}
