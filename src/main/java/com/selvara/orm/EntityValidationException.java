/*
 * Checked exception holding the entity that failed and a reason string; toString reads the
 * entity's name, giving "Entity X failed to validate: reason".
 */
package com.selvara.orm;

public class EntityValidationException extends Exception {
	private static final long serialVersionUID = 8001842829960079205L;
	private final Entity entity;
	private final String cause;

	public EntityValidationException(final Entity entity, final String cause) {
		this.entity = entity;
		this.cause = cause;
	}

	@Override
	public String toString() {
		return new StringBuilder("Entity ").append(entity.getName())
																			 .append(" failed to validate: ")
																			 .append(cause).toString();
	}
}
