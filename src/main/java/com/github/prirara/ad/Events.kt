/*
 * Defines seven constants, each exposing an eventName exactly equal to its constant name, so name
 * and eventName give the same text.
 */
package com.github.prirara.ad

enum class Events(val eventName:String){
    ClickedConnect("ClickedConnect"),
    ClickedStop("ClickedStop"),
    Connected("Connected"),
    Disconnected("Disconnected"),
    LaunchApp("LaunchApp"),
    OpenApp("OpenApp"),
    PayUser("PayUser"),
}
