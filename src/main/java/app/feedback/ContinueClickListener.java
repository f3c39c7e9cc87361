/*
 * Click handler for the contact screen's continue button, which forwards each click to its owner's
 * sendFeedback.
 */
package app.feedback;

import android.view.View;

class ContinueClickListener implements View.OnClickListener {

    final ContactFragment owner;

    ContinueClickListener(ContactFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.sendFeedback();
    }
}
