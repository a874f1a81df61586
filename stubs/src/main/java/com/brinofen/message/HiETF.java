/* Stand-in for the integration platform that loads these components: called members only. */
package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

/** A tree of named nodes with values; names may repeat among a node's children. */
public class HiETF {

	private final String name;

	private String value;

	private final List<HiETF> children = new ArrayList<HiETF>();

	public HiETF(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<HiETF> getChildNodes() {
		return children;
	}

	private HiETF getChildNode(String name) {
		for (HiETF child : children) {
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public String getChildValue(String name) {
		HiETF child = getChildNode(name);
		return child == null ? null : child.value;
	}

	public void setChildValue(String name, String value) {
		HiETF child = getChildNode(name);
		if (child == null) {
			child = addNode(name);
		}
		child.value = value;
	}

	public void removeChildNode(String name) {
		children.remove(getChildNode(name));
	}

	/** Adds a child even where one of that name exists. */
	public HiETF addNode(String name) {
		HiETF child = new HiETF(name);
		children.add(child);
		return child;
	}
}
