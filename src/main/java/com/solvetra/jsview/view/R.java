package com.solvetra.jsview.view;

public final class R {
  private R() { }
}
