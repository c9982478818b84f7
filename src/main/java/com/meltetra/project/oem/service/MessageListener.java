package com.meltetra.project.oem.service;

/**
 * Smack's message listener under the name RoomManager gives it.
 */
public interface MessageListener extends org.jivesoftware.smack.MessageListener {
}
