package com.weltabex.doctorapp.util;

import io.rong.imkit.IExtensionModule;

/**
 * 会诊群聊的输入扩展，替换融云的默认扩展（见ConversationActivity.replaceExtensionModules）
 *
 */
public class FullExtensionModule implements IExtensionModule {
}
