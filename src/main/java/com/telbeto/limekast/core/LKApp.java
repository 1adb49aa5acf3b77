/*
 * Application class whose behaviour comes wholly from ApplicationBase, with nothing added here.
 */
package com.telbeto.limekast.core;

import com.telbeto.limekast.core.database.ApplicationBase;

public class LKApp extends ApplicationBase { }
