/*
 * Declares an app-owned subclass of JPush's JCommonService that adds no behavior.
 */
package com.evdedex.cxyc.jpush;

import cn.jpush.android.service.JCommonService;

public final class JPushCoreService extends JCommonService {}
