/*
 * Confirmation screen shown once an order is placed. It reads the order id from SessionVariables,
 * so the id must be set before this opens; a null id would print as "null".
 */
package in.calsatro.enmeds.enmeds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Says that the order is placed, with the number that createorder.php gave it.
 */
public class Order_placed_success extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_placed_success);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.order_number)).setText("Order number : " + SessionVariables.getInstance().getOrderId());
        // The only forward path leads to the order list.
        findViewById(R.id.view_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Order_placed_success.this, Orderlist.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back starts a fresh New_Order instead of returning to the previous screen.
        startActivity(new Intent(this, New_Order.class));
        finish();
    }
}
