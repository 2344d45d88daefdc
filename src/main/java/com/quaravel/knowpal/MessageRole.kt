/*
 * Two-value enum that tags each message's role as User or Ai.
 */
package com.quaravel.knowpal

enum class MessageRole { User, Ai }
