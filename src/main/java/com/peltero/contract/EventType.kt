/*
 * Lists the kinds of event an envelope can carry: discovery, heartbeats, orders, tickets, menus
 * and acknowledgements.
 */
package com.peltero.contract

enum class EventType {
    SYS_DISCOVERY,
    HEARTBEAT,
    ORDER_CREATE,
    ORDER_UPDATED,
    ORDER_CANCELLED,
    COURSE_FIRED,
    TICKET_RECEIVED,
    TICKET_BUMPED,
    TICKET_RECALLED,
    ITEM_86ED,
    MENU_SYNC,
    ORDER_PAID,
    ONLINE_ORDER_CREATED,
    ORDER_STATUS_UPDATE,
    ORDER_ACK,
    SYNC_ACK,
}
