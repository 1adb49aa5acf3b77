/*
 * Makes AppConfig available under this package by extending it, adding nothing.
 */
package com.telbeto.limekast.core;

import com.telbeto.limekast.core.database.AppConfig;

public class AppComponent extends AppConfig {
}
