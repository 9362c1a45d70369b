package com.jalvaro.fc.core.entity;

import org.apache.cayenne.CayenneDataObject;
import org.apache.cayenne.DataObjectUtils;

/** A persistent object of the forms server, identified by its integer primary key. */
public abstract class BaseEntity extends CayenneDataObject {

  /** The primary key, or null while the object has not been committed. */
  public Integer getId() {
    // A new object has a temporary id until commit, so only committed objects reach
    // intPKForObject.
    if (getObjectId() == null || getObjectId().isTemporary()) {
      return null;
    }
    return DataObjectUtils.intPKForObject(this);
  }
}
