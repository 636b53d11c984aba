/*
 * Shows a long toast with a fixed Spanish warning about irregular sales of promotions, using a
 * custom layout inflated from the given activity and putting the warning into that layout's
 * text_toast view.
 */
package com.dalrotec.ofertas.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotec.ofertas.R;

public class AlertDialogUtility {

    public static void mostrartoastpersonalizado(Activity activity) {

        Toast toast = new Toast(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.make_toast_teamviewer, (ViewGroup) activity.findViewById(R.id.lytLayout));
        toast.setView(view);

        TextView tv = view.findViewById(R.id.text_toast);
        tv.setText("Hemos detectado un COMPORTAMIENTO IRREGULAR en la VENTA de tus PROMOCIONES VM. Recuerda que son un BENEFICIO PARA TUS CLIENTES para que te COMPREN MAS y prefieran tu tienda. HAZ BUEN USO de ellas..");
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
