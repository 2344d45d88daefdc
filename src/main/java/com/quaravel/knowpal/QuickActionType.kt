/*
 * Five fixed quick-action kinds that QuickAction instances carry as their type.
 */
package com.quaravel.knowpal

enum class QuickActionType { Assessment, Questionnaire, Human, Knowledge, MessageRelay }
