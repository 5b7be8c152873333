// Replaces RongCloud IMKit's DefaultExtensionModule: the module RongExtensionManager starts with.
package io.rong.imkit;

public class DefaultExtensionModule implements IExtensionModule {
}
