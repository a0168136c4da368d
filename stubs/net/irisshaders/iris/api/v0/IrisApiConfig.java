// Stand-in for Iris' IrisApiConfig (net.irisshaders.iris.api.v0): turns shaders on or off.
package net.irisshaders.iris.api.v0;

public interface IrisApiConfig {
}
