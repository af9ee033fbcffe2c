/*
 * Empty marker interface; implementers add no members.
 */
package com.welrelio.reader.reader.ui.base.listeners

interface BaseView
