/*
 * Connection lifecycle with three states: off, connecting and online.
 */
package com.obrinex.app

enum class ConnState { OFF, CONNECTING, ONLINE }
