package com.jalvaro.fc.core.dao;

import com.jalvaro.fc.core.entity.DeploymentProperty;

import org.apache.cayenne.DataObjectUtils;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

/** Reads deployment properties through the thread's DataContext. */
public class DeploymentPropertyDao {

  /** The property's value, or null when it is not set. */
  public String getPropertyValue(String name) {
    // Names match exactly; objectForQuery throws when more than one property has the name.
    SelectQuery query =
        new SelectQuery(DeploymentProperty.class, ExpressionFactory.matchExp("name", name));
    // Needs a DataContext bound to the current thread; without one getThreadDataContext throws.
    DeploymentProperty property = (DeploymentProperty) DataObjectUtils.objectForQuery(
        DataContext.getThreadDataContext(), query);
    return property != null ? property.getValue() : null;
  }

  /** True for "true", "yes" or "on"; false otherwise and when not set. */
  public boolean getPropertyValueBoolean(String name) {
    // Case does not matter: "TRUE" and "Yes" are also true.
    return BooleanUtils.toBoolean(getPropertyValue(name));
  }

  /** The value as a number; 0 when it is not set or not a number. */
  public long getPropertyValueLong(String name) {
    // A value such as "12.5", or " 7" with a space, also gives 0.
    return NumberUtils.toLong(getPropertyValue(name));
  }
}
