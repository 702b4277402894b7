/*
 * Builds SQL selection text with ? placeholders, plus the matching argument list, from a tree of
 * conditions. A leaf holds field, comparator and value, checked against the supported value
 * classes when built. combine and negate wrap nodes in a new parent with an operation and leave
 * the wrapped nodes unchanged. getSelection and getSelectionArgs walk children in the same order,
 * so placeholders and arguments line up: new Q("age", Q.GT, 18).combine(new Q("name", Q.EQ, "Bo"))
 * gives (age > ?) AND (name = ?) with arguments 18 and Bo.
 */
package com.selvara.orm;

import android.text.TextUtils;

import com.selvara.orm.models.ManagedObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class Q {
	
	public final static String EQ  	= "=";
	public final static String NEQ 	= "!=";
	public final static String LT 	= "<";
	public final static String LTE 	= "<=";
	public final static String GT 	= ">";
	public final static String GTE 	= ">=";
	public static final String IN	= "IN";
	public static final String LIKE	= "LIKE";
	
	public static final String AND	= "AND";
	public static final String OR	= "OR";
	public static final String NEGATE	= "NOT";
	
	private static final String DEFAULT = AND;
	
	/**
	 * Membership is by exact class, so a value must be exactly one of these, or else a
	 * ManagedObject, which is checked separately with instanceof.
	 */
	public static final List<Class<?>> SUPPORTED_CLASSES = new ArrayList<Class<?>>();
	static {
		SUPPORTED_CLASSES.add(Boolean.class);
		SUPPORTED_CLASSES.add(Integer.class);
		SUPPORTED_CLASSES.add(Long.class);
		SUPPORTED_CLASSES.add(Short.class);
		SUPPORTED_CLASSES.add(String.class);
		SUPPORTED_CLASSES.add(Float.class);
		SUPPORTED_CLASSES.add(Byte.class);
		SUPPORTED_CLASSES.add(Double.class);
		SUPPORTED_CLASSES.add(byte[].class);
	}
	
	private String field 		= null;
	private String operation	= null;
	private Object value		= null;
	private String comparator	= null;
	private final List<Q> children = new ArrayList<Q>();
	
	// a Q without field, comparator and value is considered to be True
	public Q(final String field, final String comparator, final Object value) {
		this.checkIsValid(field, comparator, value);
		this.field = field;
		this.value = value;
		this.comparator = comparator;
	}
	
	/**
	 * A null value skips all checks; with IN the value must be a Collection and each element is
	 * checked, otherwise the value itself is checked.
	 */
	private void checkIsValid(String field, String comparator, Object value) {
		if (value != null) {
			if (comparator != null && comparator.equalsIgnoreCase(IN)) {
				// here, value must be a collection
				if (value instanceof Collection<?>) {
					Collection<?> col = (Collection<?>)value;
					// FIXME: check same class in the collection ?
					for (Object o : col) {
						checkIsValid(o);
					}
				} else  {
					throw new RuntimeException("Invalid value for IN where clause (not a Collection)");
				}
			} else {
				checkIsValid(value);
			}
		}
	}
	
	private void checkIsValid(Object value) {
		if (!(SUPPORTED_CLASSES.contains(value.getClass())) && !(value instanceof ManagedObject)) {
			throw new RuntimeException("Unsupported value class: " + value.getClass());
		}
	}
	
	public Q() {
		this(null, null, null);
	}
	
	public Q combine(final Q other) {
		return this.combine(other, DEFAULT);
	}
	
	/**
	 * The new parent's own field, comparator and value are null, so it adds no condition of its
	 * own; this and other are shared, not copied.
	 */
	public Q combine(final Q other, final String operation) {
		Q clone = new Q();
		clone.children.add(this);
		clone.children.add(other);
		clone.operation = operation;
		return clone;
	}
	
	public Q combine(final Iterable<Q> iter, final String operation) {
		Q clone = new Q();
		clone.children.add(this);
		for (Q other : iter) {
			clone.children.add(other);
		}
		clone.operation = operation;
		return clone;
	}
	
	public Q negate() {
		Q clone = new Q();
		clone.children.add(this);
		clone.operation = NEGATE;
		return clone;
	}
	
	private boolean isLeaf() {
		return children.size() == 0;
	}
	
	/**
	 * A leaf missing any of the three parts yields an empty selection and no arguments, and a
	 * parent leaves it out, so it acts as true.
	 */
	private boolean hasValue() {
		return this.field != null && this.comparator != null && this.value != null;
	}
	
	public String getSelection() {
		String result;
		if (!this.isLeaf()) {
			List<String> chunks = new ArrayList<String>(this.children.size());
			StringBuilder childChunk = new StringBuilder();
			for (Q child : this.children) {
				String childSelection = child.getSelection();
				// Empty child selections are skipped, so the operation joins only real conditions.
				if (childSelection.length() > 0) {
					childChunk.append("(");
					childChunk.append(childSelection);
					childChunk.append(")");
					chunks.add(childChunk.toString());
					childChunk.setLength(0);
				}
 			}
			StringBuilder operationBuilder = new StringBuilder(" ");
			operationBuilder.append(this.operation);
			operationBuilder.append(" ");
			// special handling for not operator
			if (chunks.size() == 1 && this.operation.equalsIgnoreCase(NEGATE)) {
				result = operationBuilder.append(chunks.get(0)).toString();
			} else {
				result = TextUtils.join(operationBuilder, chunks);
			}
		} else {
			if (this.hasValue()) {
				// A blob is compared through its hex text, as selection arguments are strings.
				StringBuilder selection = new StringBuilder(this.value instanceof byte[] ? "hex(" + this.field + ")" : this.field);
				selection.append(" ");
				selection.append(this.comparator);
				if (this.comparator.equalsIgnoreCase(IN)) {
					// One placeholder per element, e.g. three ids give id IN (?,?,?).
					List<String> repeatedList = Collections.nCopies(((Collection<?>)this.value).size(), "?");
					selection.append(" (").append(TextUtils.join(",", repeatedList.toArray())).append(")");
				} else {
					selection.append(" ?");
				}
				result = selection.toString();
			} else {
				// CAUTION: a leaf node without a value is considered True (for easier use)
				result = "";
			}
		}
		return result;
	}
	
	public List<String> getSelectionArgs() {
		List<String> args = new ArrayList<String>();
		if (this.isLeaf()) {
			if (this.hasValue()) {
				// Each element becomes one argument, in iteration order, matching the
				// placeholders; ManagedObjects are replaced by their id.
				if (this.comparator.equalsIgnoreCase(IN)) {
					for (Object o : ((Collection<?>)this.value)) {
						if (o instanceof ManagedObject) {
							args.add(((ManagedObject)o).getId().toString());
						} else {
							args.add(o.toString());
						}
					}
				} else if (this.value instanceof ManagedObject) {
					args.add(((ManagedObject)this.value).getId().toString());
				} else if (this.value instanceof byte[]) {
					// Two uppercase hex digits per byte, e.g. bytes 0x0A and 0xFF give 0AFF, to
					// match against hex(field) in the selection.
					StringBuilder hex = new StringBuilder();
					for (byte b : (byte[]) this.value) {
						hex.append(String.format("%02X", b));
					}
					args.add(hex.toString());
				} else {
					args.add(this.value.toString());
				}
			}
		} else {
			// Depth-first in child order, the same walk as getSelection, and empty leaves add
			// nothing in either.
			for (Q child : this.children) {
				args.addAll(child.getSelectionArgs());
			}
		}
		return args;
	}
		
}
