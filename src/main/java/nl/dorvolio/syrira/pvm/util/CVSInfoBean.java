package nl.dorvolio.syrira.pvm.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/** Java Bean that returns the CVS name that is currently build.
 */
public class CVSInfoBean implements BeanFactoryPostProcessor {
	
	/**
	 * CVS keyword expansion replaces this with "$Name: tag $" on a tagged checkout; otherwise it
	 * stays "$Name$".
	 */
	private static final String CVS_NAME  = "$Name$";
	private static final String CVS_REVISION  = "$Revision$";
	private final static Logger LOGGER = LoggerFactory.getLogger(CVSInfoBean.class);

	/**
	 * 
	 * @param cvsName The name that cvs has putted in.
	 * @return the tag that was used to build the project, or "UNTAGGED BUILD" if none
	 */
	private static String fetchTag(String cvsName){
        
		final String starttag = "$Name:";

		final String endtag = "$";
		
		String untagged_build = "UNTAGGED BUILD";
		String tagfromname = null;
		
			if (cvsName != null && cvsName.startsWith(starttag) && cvsName.endsWith(endtag)) {
				
					tagfromname = cvsName.substring(starttag.length(), cvsName.length()-endtag.length()).trim();
				}
			
			if(tagfromname == null || tagfromname.equals("")) {
				tagfromname = untagged_build;
			}
		

		return tagfromname;
	}
	
	public String getRevision(){
		// Keeps the text after the first ':' without '$'. Unexpanded, indexOf gives -1, so the
		// result is "Revision".
		return CVSInfoBean.CVS_REVISION.substring(CVS_REVISION.indexOf(':')+1).replaceAll("\\$", "").trim();
	}

	public static void main(String[] args) {
		
		CVSInfoBean  b = new CVSInfoBean();
		System.out.println("PVM build tag : "+b.getBuildTag());
		System.out.println("PVM revision : "+b.getRevision());

		System.out.println("Current OS       : "+System.getProperty("os.name"));
	}
	
	/**
	 * Computed once per instance from the keyword text fixed at checkout time.
	 */
	private String buildTag = fetchTag(CVS_NAME);
	
	/** Returns the build tag.
	 * @return the build tag, or "UNTAGGED BUILD" in case it is a normal development build.
	 */
	public String getBuildTag(){
		return buildTag;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.config.BeanFactoryPostProcessor#postProcessBeanFactory(org.springframework.beans.factory.config.ConfigurableListableBeanFactory)
	 */
	@Override
	public void postProcessBeanFactory(
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// Spring calls this once, after bean definitions load and before beans are created, so the
		// version is logged early at startup.
		LOGGER.info("This is the PVM application version "+buildTag);
	}
}
