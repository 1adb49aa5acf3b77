/*
 * Service that takes all of its behaviour from XmppService unchanged.
 */
package com.telbeto.limekast.core;

import com.telbeto.limekast.core.database.XmppService;

public class LimeKastService extends XmppService {
}
