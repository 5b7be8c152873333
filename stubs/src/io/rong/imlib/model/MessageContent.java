// Replaces RongCloud IMLib's MessageContent: the base type of what a chat message carries.
package io.rong.imlib.model;

public abstract class MessageContent {
}
