package d.b.a;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertController;

public class g_2 implements AdapterView.OnItemClickListener {

    public final AlertController.b c;
    public final AlertController b;

    public g_2(AlertController.b params, AlertController controller) {
        this.c = params;
        this.b = controller;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     *
     * @param parent   The AdapterView where the click happened.
     * @param v        The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The listener runs before any dismissal, while b.b is still showing.
        this.c.p.onClick(this.b.b, position);
        // A true c.t keeps b.b open after the click.
        if (!this.c.t) {
            this.b.b.dismiss();
        }
    }

}
