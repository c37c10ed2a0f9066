package renderer;

import java.net.URL;

import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.SourceCodeShader;

import misc.helper.FileHelper;

/**
 * All the different GLSL fragment shades. Add your own shaders to the list and
 * use them for different coloring ideas. The shader can get the volume texture,
 * the normal texture and some transformations to map between texture space,
 * world space, eye space and clip space.
 */
public enum FragmentShader {
  
  /**
   * Raycaster that parallelly projects the volume texture.
   */
  RAY_CASTER("raycaster.frag", 
      new String[] { "volume_texture", "normal_texture", "normal_transform" }),
  
  /**
   * Program creating a red to blue normal coloring.
   */
  NORMAL_COLOR("normalcolor.frag", new String[] { "volume_texture", "normal_texture" }),
  
  /**
   * Phongshader using specular and diffuse reflection.
   */
  PHONG_SHADING("shading.frag", new String[] { "volume_texture", "normal_texture", "normal_transform"});
  
  /**
   * Built once per constant when the enum is initialised and shared by every caller.
   */
  private final ShaderProgram _shader_program;
  
  private FragmentShader(String shader_source_path, String[] shader_attribute_names) {
    // The name resolves relative to this class's package, so the shader file must sit beside it.
    URL shader_url = getClass().getResource(shader_source_path);
    String shader_source = FileHelper.read_file(shader_url);
    Shader[] shaders = {new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, shader_source)};
    _shader_program = new GLSLShaderProgram();
    _shader_program.setShaders(shaders);
    // These names must match uniforms declared in the shader source for values to reach it.
    _shader_program.setShaderAttrNames(shader_attribute_names);
  }
  
  /**
   * Return a shader program holding the created shader code.
   */
  public ShaderProgram get_shader_program() {
    return _shader_program;
  }		
  
}
