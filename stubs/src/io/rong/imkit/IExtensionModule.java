// Replaces RongCloud IMKit's IExtensionModule: a module that the chat screen's input area is
// extended with, kept by RongExtensionManager.
package io.rong.imkit;

public interface IExtensionModule {
}
