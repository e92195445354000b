/*
 * Six access states, all produced by AccessSummary.from; trial reminders act only on TRIAL.
 */
package com.melratia.protection.commerce

enum class AccessKind { PILOT, TRIAL, ACTIVE, GRACE, EXPIRED, NONE }
