/*
 * Base for Gson-mapped config objects, giving them field-by-field copying by reflection and a JSON
 * toString.
 */
package com.solvetra.jsview.loader.coreupdater;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class BaseConfig {

  /**
   * Copies every field declared along other's class chain onto this, so this must be an instance
   * of other's runtime class; any failure is rethrown as RuntimeException.
   */
  public void assign(BaseConfig other) {
    ArrayList<Field> fieldList = new ArrayList<>();
    for (Class<?> clz = other.getClass(); clz != null; clz = clz.getSuperclass()) {
      fieldList.addAll(Arrays.asList(clz.getDeclaredFields()));
    }
    try {
      for (Field field : fieldList) {
        field.setAccessible(true);
        field.set(this, field.get(other));
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
