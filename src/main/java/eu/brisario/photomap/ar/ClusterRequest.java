package eu.brisario.photomap.ar;

/**
 * One clustering pass asked of PhotoClusterer: the projection and the size of the view.
 */
class ClusterRequest
{
	private final CameraProjection projection;
	private final int width;
	private final int height;

	ClusterRequest(CameraProjection projection, int width, int height)
	{
		this.projection = projection;
		this.width = width;
		this.height = height;
	}

	CameraProjection getProjection()
	{
		return projection;
	}

	int getWidth()
	{
		return width;
	}

	int getHeight()
	{
		return height;
	}
}
