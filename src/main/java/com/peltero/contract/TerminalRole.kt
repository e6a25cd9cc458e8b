/*
 * Names three terminal roles: master terminal, KDS and handheld.
 */
package com.peltero.contract

enum class TerminalRole {
    MASTER_TERMINAL,
    KDS,
    HANDHELD
}
