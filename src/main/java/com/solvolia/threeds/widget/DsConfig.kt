package com.solvolia.threeds.widget

/**
 * Directory server configuration handed to the 3DS SDK: one parameter group per directory server id.
 */
typealias DsConfig = org.emvco.threeds.core.ConfigParameters
