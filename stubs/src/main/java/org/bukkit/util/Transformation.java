/* Stand-in for the Bukkit server API: a display entity's transformation. */
package org.bukkit.util;

import java.util.Objects;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() { return translation; }

    public Quaternionf getLeftRotation() { return leftRotation; }

    public Vector3f getScale() { return scale; }

    public Quaternionf getRightRotation() { return rightRotation; }

    @Override
    public boolean equals(Object other) {
        return other instanceof Transformation t && translation.equals(t.translation) && scale.equals(t.scale)
                && leftRotation.equals(t.leftRotation) && rightRotation.equals(t.rightRotation);
    }

    @Override
    public int hashCode() { return Objects.hash(translation, leftRotation, scale, rightRotation); }

    @Override
    public String toString() {
        return "Transformation[translation=" + translation + ",scale=" + scale + "]";
    }
}
