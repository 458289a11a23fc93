/*
 * Runs MainActivity's behavior unchanged under a separate activity class.
 */
package com.lorlatro.healthbridge

class BetaActivity : MainActivity()
