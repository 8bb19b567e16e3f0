package com.solvetra.jsview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a method that the core calls by reflection, so it must keep its name and signature. */
@Target(ElementType.METHOD)
public @interface CalledByReflect {
}
