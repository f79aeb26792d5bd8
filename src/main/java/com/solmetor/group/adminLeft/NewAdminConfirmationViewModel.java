/*
 * Empty ViewModel with no state; the confirmation screen reads ReportAdminLeftViewModel instead.
 */
package com.solmetor.group.adminLeft;

import android.arch.lifecycle.ViewModel;

public final class NewAdminConfirmationViewModel extends ViewModel {
}
