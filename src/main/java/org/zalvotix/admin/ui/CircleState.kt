/*
 * Five circle states, GREEN through RED plus NONE; order fixes ordinals.
 */
package org.zalvotix.admin.ui

enum class CircleState { GREEN, ORANGE, AMBER, RED, NONE }
