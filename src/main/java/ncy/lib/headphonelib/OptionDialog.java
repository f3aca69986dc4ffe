/*
 * Shows a title-less dialog whose layout and two buttons are found by name at runtime through
 * reflection on the app's generated R class, so this library holds no compile-time resource
 * references. Each of the two buttons only dismisses the dialog.
 */
package ncy.lib.headphonelib;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class OptionDialog extends Dialog{
    private Context context;
    /**
     * Looks up the nested class of the app's R whose name after the '$' equals type, then reads
     * its static int field token; for example "layout" and "dialog" read R.layout.dialog. Any
     * missing class or field, or any reflection failure among the caught exceptions, gives 0.
     */
    public static int getResourceId(Context context, String type,
                                    String token) {
        int id;
        String pkg = context.getPackageName();
        try {
            Class<?> clazz = Class.forName(pkg + ".R");
            Class<?>[] classes = clazz.getClasses();
            Class<?> desireClass = null;
            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(type)) {
                    desireClass = classes[i];
                    break;
                }
            }
            if (desireClass != null)
                id = desireClass.getField(token).getInt(desireClass);
            else
                id = 0;

        } catch (ClassNotFoundException e) {
            id = 0;
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            id = 0;
            e.printStackTrace();
        } catch (SecurityException e) {
            id = 0;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            id = 0;
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            id = 0;
            e.printStackTrace();
        }
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The context from the constructor supplies the package name for every lookup; the layout
        // must contain views with ids left and right, or findViewById returns null.
        setContentView(getResourceId(context, "layout","dialog"));
        findViewById(getResourceId(context, "id", "left")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        OptionDialog.this.dismiss();
                    }
                });
        findViewById(getResourceId(context, "id", "right")).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        OptionDialog.this.dismiss();
                    }
                });
    }
    /**
     * Protected, so only subclasses or classes in this package can create the dialog.
     */
    protected OptionDialog(Context context) {
        super(context);
        this.context = context;
    }

}
