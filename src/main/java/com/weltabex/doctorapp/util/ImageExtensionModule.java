package com.weltabex.doctorapp.util;

import io.rong.imkit.IExtensionModule;

/**
 * 单聊（客服）的输入扩展，只能发图片，替换融云的默认扩展（见ConversationActivity.replaceExtensionModules）
 *
 */
public class ImageExtensionModule implements IExtensionModule {
}
