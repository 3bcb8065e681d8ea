package app.render;

/**
 * Initial state: the peak sits where the sensors put it and no matcher has placed it yet.
 */
public class DefaultRenderData extends RenderData {

    @Override
    public String getLabel() {
        return "DefaultRenderData";
    }

    @Override
    public boolean isRankable() {
        return false;
    }
}
