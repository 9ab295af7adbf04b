/*
 * UI states of the vault view models; only PreflightError and Error carry a Failure, the others
 * carry no data.
 */
package com.landeria.onepassword.b5.vault.viewmodel

sealed class Status {
    class Ready : Status()

    class Validated : Status()

    class Loading : Status()

    class PreFlightCheck : Status()

    class Processing : Status()

    class Finished : Status()

    class PreflightError(val failure: Failure) : Status()

    class Error(val failure: Failure) : Status()
    class ImageError : Status()
}
