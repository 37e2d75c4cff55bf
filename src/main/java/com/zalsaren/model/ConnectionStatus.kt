/*
 * Names the three states a connection can be in: offline, connecting and online.
 */
package com.zalsaren.model

enum class ConnectionStatus { OFFLINE, CONNECTING, ONLINE }
