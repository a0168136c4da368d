// Stand-in for Minecraft's PartDefinition (net.minecraft.client.model.geom.builders): a named tree of cube lists and poses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<CubeDefinition> cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<CubeDefinition> cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.bake(textureWidth, textureHeight)));
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeDefinition cube : cubes) {
            baked.add(cube.bake(textureWidth, textureHeight));
        }
        ModelPart part = new ModelPart(baked, parts);
        part.loadPose(partPose);
        return part;
    }
}
