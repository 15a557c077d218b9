/*
 * Describes one layer: whether it is a data or a raster layer, which named layer it is, and a
 * mutable selection flag. Type and name are fixed at construction; only the flag changes.
 */
package edu.columbia.ciesin.hazpop.model;

public class LayerInfo {
    private LayerType layerType;
    private LayerName layerName;
    /**
     * Boxed Boolean, so it can hold null as well as true or false.
     */
    private Boolean isSelected;

    public enum LayerType {
        LayerTypeData,
        LayerTypeRaster
    }
    
    public enum LayerName {
        LayerNamePowerPlants,
        LayerNameDams,

        LayerNameEarthquakes,
        LayerNameVolcanoes,

        LayerNamePopulationCount,
        LayerNameActiveFire,
        LayerNameAerosolOpticalDepth,
        LayerNamePlateBoundaries,

        /**
         * HazpopViewModel.createLayerInfoObjects builds no descriptor for this name.
         */
        LayerNameMonitoredRegions
    }

    public LayerInfo(LayerType layerType, LayerName layerName, Boolean isSelected) {
        this.layerType = layerType;
        this.layerName = layerName;
        this.isSelected = isSelected;
    }

    public LayerName getLayerName()  {
        return layerName;
    }

    public LayerType getLayerType() {
        return layerType;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public Boolean isSelected() {
        return isSelected;
    }
}
