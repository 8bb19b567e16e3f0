/*
 * Gson type token for reading a String-to-LocalConfig map.
 */
package com.solvetra.jsview.loader.coreupdater;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class LocalConfigMapToken extends TypeToken<HashMap<String, LocalConfig>> {}
