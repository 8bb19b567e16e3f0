package com.solvetra.jsview.loader.core;

public final class R {
    private R() {
    }
}
