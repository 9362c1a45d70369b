package com.jalvaro.fc.core.entity;

/** A client organisation that owns forms. */
public class Client extends BaseEntity {
}
